// Stands in for the device's diagnostics report: prints the fatal report to stderr.
package com.belraria.luna.message;

public class RdxReport {
	public static void ReportAppFatal(Throwable t) {
		System.err.println("FATAL: application failure report");
		t.printStackTrace();
	}
}
