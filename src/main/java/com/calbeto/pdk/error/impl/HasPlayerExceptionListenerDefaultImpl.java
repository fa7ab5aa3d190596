/*
 * Default player error channel. Handler registration and firing all come from
 * HasValueChangeHandlersTrait, typed to PlayerException, with nothing added.
 */
package com.calbeto.pdk.error.impl;

import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;

public class HasPlayerExceptionListenerDefaultImpl extends HasValueChangeHandlersTrait<PlayerException> implements HasPlayerExceptionListener {
}
