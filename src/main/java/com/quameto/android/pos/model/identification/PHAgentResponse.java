/*
 * Pairs a result string with a list of PHAccount entries; getAccounts returns the stored list
 * itself, which is null until set.
 */
package com.quameto.android.pos.model.identification;

import java.util.List;

public class PHAgentResponse {

    String result;
    List<PHAccount> accounts;

    public List<PHAccount> getAccounts() {
        return accounts;
    }

    public String getResult() {
        return result;
    }

    public void setAccounts(List<PHAccount> accounts) {
        this.accounts = accounts;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
