/*
 * Callbacks a view implements to receive streamed text, count errors and finished counts.
 */
package com.valrinia.absuite.contract;

public interface TypeUI {

    void onNewData(String data);

    void onCountError();

    void onNewCount(Count count);
}
