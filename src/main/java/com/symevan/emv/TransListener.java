package com.symevan.emv;

import java.util.Map;

/** The end of a contactless transaction: whether the kernel finished it, and the card data by TransConstants key. */
public interface TransListener {

    void onTransCompleted(boolean success, Map<String, Object> cardData);
}
