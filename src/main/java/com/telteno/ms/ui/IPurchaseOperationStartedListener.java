/*
 * Single callback that an IIabWrapper receives through setStartedListener, signalling an operation
 * start.
 */
package com.telteno.ms.ui;

interface IPurchaseOperationStartedListener
{
    void onOperationStarted();
}
