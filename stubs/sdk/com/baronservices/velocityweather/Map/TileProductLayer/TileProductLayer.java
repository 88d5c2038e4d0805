// Stand-in for Baron Velocity Weather TileProductLayer (vendor SDK, not served): a tile product added
// to the weather map.
package com.baronservices.velocityweather.Map.TileProductLayer;

import com.baronservices.velocityweather.Map.Layer;

public class TileProductLayer extends Layer {
    private final String productCode;

    public TileProductLayer(String productCode) { this.productCode = productCode; }

    public String getProductCode() { return productCode; }
}
