package main.walksy.lib.core.utils.log;

/**
 * One change of this session, listed on the Logs page.
 *
 * @param library whether the change was made on one of WalksyLib's own pages
 */
public record InternalLog(String summary, String detail, boolean library) {
}
