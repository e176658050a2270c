// Stand-in for the IVS ErrorType (see Player.java): the errors that SourcePlayer reports.
package com.amazonaws.ivs.player;

public enum ErrorType { ERROR_NETWORK, ERROR_NOT_AVAILABLE, ERROR_NOT_SUPPORTED }
