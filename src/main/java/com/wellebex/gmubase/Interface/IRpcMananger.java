package com.wellebex.gmubase.Interface;

/**
 * The RPC client as the framework keeps it: reloads the gateway settings after a new token.
 */
public interface IRpcMananger {
    void resetConfig();
}
