// Stand-in for Baron Velocity Weather Map.WeatherMap (vendor SDK, not served): its listener interfaces.
package com.baronservices.velocityweather.Map;

import com.baronservices.velocityweather.Core.ProductInstance;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface WeatherMap {
    interface OnCreateWeatherMapListener {
        void onWeatherMapReady();

        void onWeatherMapLoaded(Throwable error);
    }

    interface OnWeatherMapDelegate {
        void onTimelineStateChanged(int state, ProductInstance instance, int progress);
    }

    interface AnimationLoadingProgressListener {
        void onProgressChanged(int progress);
    }

    interface OnWeatherMapProductInstancesListener {
        void onProductInstancesUpdate(Layer layer, List<ProductInstance> instances);
    }

    interface OnWeatherMapLongClickListener {
        void onWeatherMapLongClick(LatLng location);
    }
}
