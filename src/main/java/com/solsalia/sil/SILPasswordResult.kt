/*
 * Callback that receives a password string once one is supplied.
 */
package com.solsalia.sil

internal interface SILPasswordResult { fun onPassword(password: String) }
