// Stand-in for Baron Velocity Weather Map.Layer (vendor SDK, not served): a layer on the weather map.
package com.baronservices.velocityweather.Map;

public abstract class Layer {}
