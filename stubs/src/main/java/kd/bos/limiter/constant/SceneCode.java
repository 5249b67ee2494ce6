// Stand-in for the platform's rate-limit scene codes (only the one the module uses).
package kd.bos.limiter.constant;

public enum SceneCode {
    MQ("MQ");

    private final String code;

    SceneCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
