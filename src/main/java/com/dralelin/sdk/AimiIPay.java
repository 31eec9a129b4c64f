/*
 * Single-method contract that starts a payment from prepared AimiPayParams.
 */
package com.dralelin.sdk;

import com.dralelin.sdk.base.AimiPayParams;

public interface AimiIPay {
    void pay(AimiPayParams payParams);
}
