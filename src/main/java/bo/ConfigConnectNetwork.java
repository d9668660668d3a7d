package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Network settings passed to every remote call. A new instance means a direct connection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigConnectNetwork {
}
