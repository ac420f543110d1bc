/*
 * Holds one queued path-removal request: the path or package name, whether it names a package, and
 * a force flag. Its execute returns the fixed code that RemovalHandler.executeTask matches to pick
 * this job's branch, and cancel does nothing.
 */
package app.core;

public final class DeletePathJob extends QueuedTask {
    final String path;
    final boolean forceDelete;
    final boolean isPackage;

    public DeletePathJob(long id, String filepath, boolean isPackage, boolean force) {
        super(id);
        this.path = filepath;
        this.forceDelete = force;
        this.isPackage = isPackage;
    }

    @Override
    public final int execute() {
        return 443311;
    }

    @Override
    public final void cancel() { }
}
