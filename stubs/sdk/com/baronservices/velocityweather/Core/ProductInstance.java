// Stand-in for Baron Velocity Weather ProductInstance (vendor SDK, not served): one time step of a
// product; this stand-in loads none.
package com.baronservices.velocityweather.Core;

public class ProductInstance {}
