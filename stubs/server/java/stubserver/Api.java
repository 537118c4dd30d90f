// Stand-in for the app's backend (stubs/), written for this project: one area of the server's calls.
package stubserver;

/** One area of the backend (users, auth, accounts ...); registers its routes on the router. */
public interface Api {
    void register(Router r);
}
