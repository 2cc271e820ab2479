package com.selrolix;

/**
 * The Crowdsourcing instance: starts and stops the core's crowdsourcing, which writes its
 * files in the SDK's data folder.
 */
final class SubCrowdsourcing extends Crowdsourcing implements SelroLixCore.CrwsrcListener {
    private static SubCrowdsourcing instance;

    static synchronized Crowdsourcing getInstance() {
        if (instance == null) {
            instance = new SubCrowdsourcing();
        }
        return instance;
    }

    @Override
    public synchronized void start() {
        if (status == 0) {
            synchronized (SelroLix.coreListener) {
                SelroLixCore.jniStartCrowdsourcing(this, SelrolixSdk.dataDir);
            }
            status = 1;
        }
    }

    @Override
    public synchronized void stop() {
        if (status != 0) {
            synchronized (SelroLix.coreListener) {
                SelroLixCore.jniStopCrowdsourcing();
            }
            status = 0;
        }
    }

    @Override
    public void onFileReady(String fileName) {
        // the file stays in the data folder
    }
}
