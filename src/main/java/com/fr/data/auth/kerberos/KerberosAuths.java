package com.fr.data.auth.kerberos;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Kerberos认证,登录后本进程之后建立的连接都使用该principal的票据
 */
public class KerberosAuths {

    /**
     * Logs the principal in from its keytab, against the realm and KDC of the Kerberos
     * configuration that the JDK reads (java.security.krb5.conf, else /etc/krb5.conf). A wrong
     * principal, a missing keytab or a KDC that does not answer throws LoginException.
     */
    public static void authenticate(String principal, String keyPath) throws LoginException {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keyPath);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        // Every entry name gets the same keytab login, since each driver asks under its own name
        // (pgjdbc asks for "pgjdbc", GSS-API for "com.sun.security.jgss.krb5.initiate").
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        new LoginContext("FineTest", null, null, configuration).login();
        // The login succeeded, so it now stays in force for the connections opened afterwards:
        // GSS-API without a Subject logs in again through this configuration.
        Configuration.setConfiguration(configuration);
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
    }
}
