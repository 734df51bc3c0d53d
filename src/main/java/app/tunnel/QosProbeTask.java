package app.tunnel;

/** Runnable of the first QoS probe thread: probes host1 under the given probe index. */
public final class QosProbeTask implements Runnable {
    public final int index;
    public final QosProbe probe;

    public QosProbeTask(int index, QosProbe probe) {
        this.index = index;
        this.probe = probe;
    }

    @Override
    public final void run() {
        // This task always probes host1; the index only names it in the log.
        probe.dispatch(probe.host1, index);
    }
}
