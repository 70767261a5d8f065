package com.app.ral.room.tesla;

import java.io.Serializable;

/**
 * The OAuth page to open and the code_verifier that goes with it.
 */
public class MsgBean implements Serializable {
    public String url;
    public String code_verifier;
}
