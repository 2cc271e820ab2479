package com.selrolix;

import java.util.ArrayList;

final class RouteResultBuilder implements SelroLixCore.RouteResult
{
    private TileDownloader tileDownloader;
    RoutingResult result;
    
    RouteResultBuilder()
    {
        result = new RoutingResult();
        result.availableRoutes = new ArrayList<Route>();
        result.invalidPointsIds = new ArrayList<Integer>();
        // tile progress is ignored when no callback is given
        tileDownloader = new TileDownloader(new ProgressCallback()
        {
            @Override
            public final void onCompleted()
            {
            }

            @Override
            public final void onError(SelroLixError e)
            {
            }

            @Override
            public final void onProgress(int i)
            {
            }
        });
    }

    RouteResultBuilder(ProgressCallback progress)
    {
        result = new RoutingResult();
        result.availableRoutes = new ArrayList<Route>();
        result.invalidPointsIds = new ArrayList<Integer>();
        tileDownloader = new TileDownloader(progress);
    }

    @Override
    public final void addInvalidPoint(int pointId)
    {
        result.invalidPointsIds.add(pointId);

    }

    @Override
    public final void addRoute(int mapId, float cost)
    {
        Route route = new Route();
        route.cost = cost;
        result.availableRoutes.add(route);

    }

    @Override
    public final void addRouteNode(int id, float floorLevel, float x, float y, double lat, double lon)
    {
        Route route = result.availableRoutes.get(result.availableRoutes.size() - 1);
        Route.Node node = route.new Node();
        node.id = (short) id;
        node.floorLevel = (byte) floorLevel;
        node.x = x;
        node.y = y;
        node.latitude = lat;
        node.longitude = lon;
        route.nodes.add(node);
    }


    @Override
    public final void onTileRequest(int level, int column, int row)
    {
        tileDownloader.requestTile(level, column, row);
    }
    
}
