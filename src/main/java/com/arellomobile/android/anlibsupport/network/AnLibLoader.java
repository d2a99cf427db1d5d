package com.arellomobile.android.anlibsupport.network;

import com.arellomobile.android.anlibsupport.app.IApplicationClient;

/**
 * A loader of the library (AbsLoader, AbsNetLoader) whose result is a ComplexResult of Result.
 */
public interface AnLibLoader<Result> extends IApplicationClient
{
}
