/*
 * Holds a status field; start and stop have empty bodies.
 */
package com.selrolix;

public class Crowdsourcing {

    protected Crowdsourcing() {
    }

    public void start() {
    }

    public void stop() {
    }

    int status;

}
