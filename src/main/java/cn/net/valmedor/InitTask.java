/*
 * Runs DefaultDocValues.initialize and sets the initialized flag in a finally block. The flag is
 * set even if initialize throws, so ensureInitialized stops submitting the task again.
 */
package cn.net.valmedor;

class InitTask implements Runnable
{
    final DefaultDocValues owner;
    InitTask(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            this.owner.initialize();
        }
        finally {
            this.owner.initialized.set(true);
        }
    }
}
