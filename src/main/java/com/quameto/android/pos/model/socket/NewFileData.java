package com.quameto.android.pos.model.socket;

import java.io.Serializable;

/**
 * One file record for transfer.
 */
public class NewFileData implements Serializable {
}
