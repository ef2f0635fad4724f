package coldfusion.monitor;

/**
 * Stand-in for the host server's monitor Configuration: the monitor settings, of which the
 * advanced monitoring switch for cloud service metrics is all that is kept.
 */
public enum Configuration {
    INSTANCE;

    private final MonitorSettings monitorSettings = new MonitorSettings();

    public MonitorSettings getMonitorSettings() {
        return monitorSettings;
    }

    public static class MonitorSettings {
        private final AdvancedMonitoring advancedMonitoring = new AdvancedMonitoring();

        public AdvancedMonitoring getAdvancedMonitoring() {
            return advancedMonitoring;
        }
    }

    public static class AdvancedMonitoring {
        private volatile boolean cloudServiceMetrics;

        public boolean isCloudServiceMetrics() {
            return cloudServiceMetrics;
        }

        public void setCloudServiceMetrics(boolean cloudServiceMetrics) {
            this.cloudServiceMetrics = cloudServiceMetrics;
        }
    }
}
