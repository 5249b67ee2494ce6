/*
 * Maps a strategy name to a constant, ignoring case: "db" gives DB, "mq" gives MQ, and any other
 * name gives DEFAULT.
 */
package kd.bos.mq.dlx;

public enum DLXStrategy {

    DB("db"),MQ("mq"),DEFAULT("default");
    private String name;

    DLXStrategy(String name) {
        this.name = name;
    }

    public static DLXStrategy getStrategy(String name){
        if(name.equalsIgnoreCase("db")){
            return DB;
        }
        if(name.equalsIgnoreCase("mq")){
            return MQ;
        }
        return DEFAULT;
    }
}
