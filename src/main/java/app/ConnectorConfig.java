package app;

import constant.PluginConstant;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Opens the local listeners: every port of portList over HTTP (the first one is the main
 * connector) and every port of portHttpsList over HTTPS with the shipped 127.0.0.1 key pair.
 * Both settings are comma-separated port numbers.
 */
@Configuration
public class ConnectorConfig {
    private static final Logger logger = LogManager.getLogger(ConnectorConfig.class);
    private static final String KEYSTORE_PATH = "config" + File.separator + "ssl.p12";
    private static final String KEYSTORE_PASSWORD = "localssl";

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> connectorCustomizer(Environment environment) {
        return factory -> {
            String[] httpPorts = split(environment.getProperty(PluginConstant.APP_SETTING_FIELD_PORT_LIST));
            for (int i = 0; i < httpPorts.length; i++) {
                int port = Integer.parseInt(httpPorts[i]);
                if (i == 0) {
                    factory.setPort(port);
                } else {
                    factory.addAdditionalTomcatConnectors(httpConnector(port));
                }
            }
            for (String httpsPort : split(environment.getProperty(PluginConstant.APP_SETTING_FIELD_PORT_HTTPS_LIST))) {
                factory.addAdditionalTomcatConnectors(httpsConnector(Integer.parseInt(httpsPort)));
            }
            logger.info("HTTP ports: " + String.join(",", httpPorts) + ", HTTPS ports: " + environment.getProperty(PluginConstant.APP_SETTING_FIELD_PORT_HTTPS_LIST));
        };
    }

    private static String[] split(String list) {
        if (list == null || list.trim().isEmpty()) {
            return new String[0];
        }
        String[] ports = list.split(",");
        for (int i = 0; i < ports.length; i++) {
            ports[i] = ports[i].trim();
        }
        return ports;
    }

    private static Connector httpConnector(int port) {
        Connector connector = new Connector(TomcatServletWebServerFactory.DEFAULT_PROTOCOL);
        connector.setPort(port);
        // Files travel base64 in form fields: no size limit on form bodies.
        connector.setMaxPostSize(-1);
        return connector;
    }

    private static Connector httpsConnector(int port) {
        Connector connector = httpConnector(port);
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(new File(KEYSTORE_PATH).getAbsolutePath());
        certificate.setCertificateKeystorePassword(KEYSTORE_PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        certificate.setCertificateKeyAlias("localssl");
        sslHostConfig.addCertificate(certificate);
        // No client certificates are asked for. Naming the keystore (it also holds the certificate
        // as a trusted entry) keeps Tomcat from reading the JVM's trust store setting instead.
        sslHostConfig.setTruststoreFile(new File(KEYSTORE_PATH).getAbsolutePath());
        sslHostConfig.setTruststorePassword(KEYSTORE_PASSWORD);
        sslHostConfig.setTruststoreType("PKCS12");
        connector.addSslHostConfig(sslHostConfig);
        return connector;
    }
}
