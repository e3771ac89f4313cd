/*
 * Stand-in for the Alipay SDK's EnvUtils (a payment service, not rebuilt here): it keeps the
 * environment, online or sandbox, that the app sets.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum envEnum) {
        env = envEnum;
    }
}
