/*
 * Checks whether a servlet request's remote address equals either of two loopback constants; a
 * null request is never treated as local.
 */
package utils;

import constant.PluginConstant;

import javax.servlet.http.HttpServletRequest;

public final class WebUtils {
    private WebUtils() {
    }

    /**
     * True only for a request from the loopback address (IPv4 or the long IPv6 form).
     */
    public static boolean isLocalhostRemote(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String remoteAddr = request.getRemoteAddr();
        // This is an exact string match, so any other spelling of a loopback address fails.
        return PluginConstant.IP_LOCALHOST.equals(remoteAddr) || PluginConstant.REMOTE_ADDR_LOCALHOST.equals(remoteAddr);
    }
}
