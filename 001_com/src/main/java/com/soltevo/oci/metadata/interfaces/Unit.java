/*
 * Lists the measurement units that metadata can carry, each with a short display label.
 * Extended-metadata counters pick a constant by its exact name through valueOf, so renaming a
 * constant changes which JSON unit values are accepted.
 */
package com.soltevo.oci.metadata.interfaces;

public enum Unit {
  IOS("IO/s"),
  MBS("MB/s"),
  MIBS("MiB/s"),
  MILLISECONDS("ms"),
  SECONDS("s"),
  DAYS("day"),
  PERCENTAGE("%"),
  MHZ("MHz"),
  MB("MB"),
  MIB("MiB"),
  GB("GB"),
  GIB("GiB"),
  NONE(""),
  FRAME_SEC("frames/s"),
  BYTES_FRAME("bytes/frame"),
  KBS("KB/s"),
  KIBS("KiB/s"),
  RPM("RPM"),
  IOSTB("IO/s/TB"),
  IOSTIB("IO/s/TiB"),
  GBPS("Gb/s"),
  GIBPS("GiB/s"),
  KELVIN("K"),
  KM("km"),
  MILLIWATTS("mW"),
  MILLIVOLTS("mV"), 
  BYTE("B");

  private String displayStr;

  Unit(String displayStr) {
    this.displayStr = displayStr;
  }

  public String displayString() {
    return displayStr;
  }
}
