package com.selrolix;

final class OutdoorListenerBridge implements SelroLixCore.OutdoorListener
{
    private TileDownloader tileDownloader;
    private OutdoorLocalizer.Listener listener;
    boolean active;
    
    OutdoorListenerBridge(final OutdoorLocalizer.Listener listener, final ProgressCallback progress)
    {
        this.listener = listener;
        active = false;
        tileDownloader = new TileDownloader(progress);
    }

    @Override
    public final void onPosition(int seconds, double lat, double lon, byte strength, float hdop, int satellites)
    {
        ChunkTracker.getInstance().track(lat, lon, null, null, null);
        listener.onLocationUpdate(new OutdoorLocation(lat, lon, hdop, satellites, strength, seconds));
        SelrolixSdk.getRemoteService().sendLocation(lat, lon, 0.0f, hdop, strength);
    }

    @Override
    public final void onTileRequest(int level, int x, int y)
    {
        tileDownloader.requestTile(level, x, y);
    }

    @Override
    public final void onMessage(int messageType, int code, String message)
    {
        tileDownloader.reset();
        listener.onMessage(messageType, code, message);
    }

    @Override
    public final void onReady()
    {
        listener.onRegistrationComplete();
    }

}
