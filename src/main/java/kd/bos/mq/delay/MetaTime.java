package kd.bos.mq.delay;

/**
 * The fixed delay levels, equal to RocketMQ's default broker messageDelayLevel, since RocketMQ
 * publishers send getLevel() to the broker. The names are used in RabbitMQ routing keys, Kafka
 * topic names and JMS selectors, so they hold no dots.
 */
public enum MetaTime {

    /**
     * Keep these in ascending level and seconds order: lookups index by level - 1, and
     * selectMaxMetaTime scans by seconds.
     */
    S1(1, "1s", 1), S5(2, "5s", 5), S10(3, "10s", 10), S30(4, "30s", 30),
    M1(5, "1m", 60), M2(6, "2m", 120), M3(7, "3m", 180), M4(8, "4m", 240), M5(9, "5m", 300),
    M6(10, "6m", 360), M7(11, "7m", 420), M8(12, "8m", 480), M9(13, "9m", 540), M10(14, "10m", 600),
    M20(15, "20m", 1200), M30(16, "30m", 1800), H1(17, "1h", 3600), H2(18, "2h", 7200);

    private final int level;
    private final String name;
    private final int seconds;

    MetaTime(int level, String name, int seconds) {
        this.level = level;
        this.name = name;
        this.seconds = seconds;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getMillis() {
        // Fits in int: the largest, H2, is 7,200,000 ms.
        return seconds * 1000;
    }

    /**
     * Levels start at 1; null when no level has this number.
     */
    public static MetaTime genInstanceByLevel(int level) {
        MetaTime[] all = values();
        // For example, 5 gives M1, while 0 or 19 gives null.
        return level >= 1 && level <= all.length ? all[level - 1] : null;
    }
}
