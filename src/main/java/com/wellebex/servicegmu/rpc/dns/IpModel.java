package com.wellebex.servicegmu.rpc.dns;

/** A gateway IP from the HTTP-DNS list with its speed-test record; numbers are kept as text. */
public class IpModel {
    public String ip;
    public int port;
    public String rtt = "0";
    public String success_num = "0";
    public String err_num = "0";
    public String finally_success_time = "0";
    public String finally_fail_time = "0";

    public IpModel(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
