// Stand-in for Nativo NtvBaseInterface (net.nativo.sdk, vendor repository only): the ad view type.
package net.nativo.sdk.ntvadtype;

public interface NtvBaseInterface {}
