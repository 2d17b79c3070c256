/*
 * Contract for a service that carries out one transaction from a ServiceMsg.
 */
package com.ralnerel.eai;

import com.ralnerel.common.ServiceMsg;

public interface EaiServiceable {
    void doTxn( ServiceMsg refPMsg);
}
