// Stand-in for the app's backend (stubs/), written for this project: the handler of one route.
package stubserver;

/** Answers one request. Handlers run one at a time, under the Store's lock. */
@FunctionalInterface
public interface Handler {
    Reply handle(Request req) throws Exception;
}
