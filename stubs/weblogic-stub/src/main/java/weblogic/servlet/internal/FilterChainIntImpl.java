package weblogic.servlet.internal;

/**
 * Stand-in for the WebLogic servlet container's internal filter chain. The program runs under Jetty,
 * which has no such chain for these calls to pass on, so doFilter does nothing.
 */
public class FilterChainIntImpl {

    public void doFilter() {
    }
}
