package com.wellebex.servicegmu.rpc.speedtest;

public interface ISpeedtest {
    /** Milliseconds to reach the ip, -1 when it can't be reached. */
    int speedTest(String ip, String host);
}
