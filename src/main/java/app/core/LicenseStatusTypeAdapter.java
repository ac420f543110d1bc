/*
 * Reads and writes License.Service.LicenseStatus models through the axm and axq streams. It uses
 * the same null handling as the other adapters in this package.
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

public final class LicenseStatusTypeAdapter extends awi implements axy {
	
	private awc gson;
	
	private axn readAdapter;
	
	private axt writeAdapter;
	
	public LicenseStatusTypeAdapter(awc gson, axn readAdapter, axt writeAdapter) {
		this.gson = gson;
		this.readAdapter = readAdapter;
		this.writeAdapter = writeAdapter;
	}

	/**
	 * Unlike the Dis2 and AllowedApis adapters, write here takes only the stream and writeAdapter;
	 * gson is not passed.
	 */
	@Override
	public final void ˏ(axm out, Object data) throws IOException {
		if(data == null) {
			out.ॱ();
		}else {
			DoormanServicesJSON.License.Service.LicenseStatus v = (DoormanServicesJSON.License.Service.LicenseStatus) data;
			v.write(out, writeAdapter);
		}
	}

	/**
	 * The read mirrors the write. A stream value of axp.NULL yields null after in.ͺ(); otherwise
	 * read(in, readAdapter) fills a new LicenseStatus.
	 */
	@Override
	public final Object ˊ(axq in) throws IOException {
		if(in.ʻ() == axp.NULL){
			in.ͺ();
			return null;
		}else {
			final DoormanServicesJSON.License.Service.LicenseStatus data = new DoormanServicesJSON.License.Service.LicenseStatus();
			data.read(in, readAdapter);
			return data;
		}
	}

}
