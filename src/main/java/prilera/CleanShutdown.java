/*
 * Thread that, given a positive delay, sleeps that many seconds and exits the JVM; otherwise it
 * logs and asks the master to shut down.
 */
package prilera;

public class CleanShutdown extends Thread {
    TMaster master;
    TLog log;
    private int delay = 0;

    public CleanShutdown(TMaster master) {
        this.master = master;
        this.log = master.getLog();
    }

    public CleanShutdown(TMaster master, int delay) {
        this.delay = delay;
        this.master = master;
        this.log = master.getLog();
    }

    @Override
    public void run() {
        if (delay > 0) {
            // The delay is in seconds, so 3 gives 3000 ms.
            TUtil.sleep(1000 * delay);
            System.exit(0);
        } else {
            log.inf("SYS", "Clean shutdown");
            master.kill_shutdown();
        }
    }
}
