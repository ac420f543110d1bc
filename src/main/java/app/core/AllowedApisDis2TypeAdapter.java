/*
 * Converts AllowedApis.Dis2 models to and from the axm and axq streams by calling the model's own
 * write and read. It passes along the gson, read and write objects fixed at construction.
 */
package app.core;

import com.telteno.ms.doorman.DoormanServicesJSON;

import java.io.IOException;

import app.core.awc;
import app.core.awi;
import app.core.axm;
import app.core.axn;
import app.core.axp;
import app.core.axq;
import app.core.axt;
import app.core.axy;

public final class AllowedApisDis2TypeAdapter extends awi implements axy {
	
	private awc gson;
	
	private axn readAdapter;
	
	private axt writeAdapter;
	
	/**
	 * The arguments are stored as given, with no null checks, and the same instances are reused on
	 * every later call.
	 */
	public AllowedApisDis2TypeAdapter(awc gson, axn readAdapter, axt writeAdapter) {
		this.gson = gson;
		this.readAdapter = readAdapter;
		this.writeAdapter = writeAdapter;
	}

	/**
	 * A non-null Dis2 receives gson and writeAdapter and writes itself to out with them. A null
	 * goes to out.ॱ() instead.
	 */
	@Override
	public final void ˏ(axm out, Object data) throws IOException {
		if(data == null) {
			out.ॱ();
		}else {
			DoormanServicesJSON.AllowedApis.Dis2 v = (DoormanServicesJSON.AllowedApis.Dis2) data;
			v.write(gson, out, writeAdapter);
		}
	}

	/**
	 * A fresh Dis2 is built for each read, so no decoded state is shared between calls.
	 */
	@Override
	public final Object ˊ(axq in) throws IOException {
		if(in.ʻ() == axp.NULL){
			in.ͺ();
			return null;
		}else {
			final DoormanServicesJSON.AllowedApis.Dis2 data = new DoormanServicesJSON.AllowedApis.Dis2();
			data.read(gson, in, readAdapter);
			return data;
		}
	}

}
