// Stand-in internal: puts the whole stand-in back to its starting state (for tests and runs); not the platform itself.
package standin;

public final class Platform {

    private Platform() {
    }

    /** Drops all tables (recreated from metadata on next use), frees all locks, forgets tasks and queued jobs, the cloud's solution market and open pages, files and attachments, signs out. */
    public static void reset() {
        Db.dropAll();
        Locks.clear();
        Tasks.clear();
        Forms.clear();
        Jobs.clear();
        IscSolutionService.clear();
        Params.clear();
        Files.clear();
        Session.logout();
    }
}
