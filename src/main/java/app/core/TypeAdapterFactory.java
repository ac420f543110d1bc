/*
 * Supplies hand-written TypeAdapters for a fixed set of application classes, but only when the
 * serializer uses the IDENTITY naming policy. create compares the requested raw type with each
 * known class and builds a new adapter for the match. Each adapter receives the serializer
 * together with one ApiCodeResolver and one IndexedNameWriter shared across all adapters. Any
 * other type, or any other naming policy, yields null.
 */
package app.core;

import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.CosmosSettingsHandler;
import com.telteno.ms.doorman.DoormanServicesJSON;

public final class TypeAdapterFactory implements TypeAdapterFactoryBase {
	/**
	 * These instances are static and passed to every adapter. Neither class has instance fields;
	 * both read only tables filled when the class loads.
	 */
	private static final ApiCodeResolver keyResolver = new ApiCodeResolver();
	private static final IndexedNameWriter nameWriter = new IndexedNameWriter();
	
	@Override
	public final <T> TypeAdapter<T> create(SerializerConfig serializer, TypeToken<T> type) {
		// Any naming policy other than IDENTITY makes the factory decline every type before any
		// class is checked.
		if(serializer.namingPolicy != NamingPolicy.IDENTITY) return null;
		// Matching uses == on the raw class, so subclasses are not matched and type arguments are
		// ignored. Each class appears once, so the order of the checks does not change the result.
		if (type.getRawType() == CosmosMergedValues.Common.Time.Quota.class) {
			// A new adapter is built on each call to create; nothing is cached here.
			return (TypeAdapter<T>) new QuotaAdapter(serializer, keyResolver, nameWriter);
		}
		if (type.getRawType() == com.telteno.ms.doorman.DoormanServicesJSON.class) {
			return (TypeAdapter<T>) new DoormanServicesJsonAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == com.telteno.ms.doorman.DoormanServicesJSON.License.Service.class) {
			return (TypeAdapter<T>) new LicenseServiceJsonAdapter(serializer, keyResolver, nameWriter);
		}
		if (type.getRawType() == CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range.class) {
			return (TypeAdapter<T>) new CurfewRangeAdapter(serializer, keyResolver, nameWriter);
		}
		if (type.getRawType() == CosmosMergedValues.Common.Applications.class) {
			return (TypeAdapter<T>) new ApplicationsAdapter(serializer, keyResolver, nameWriter);
		}
		if (type.getRawType() == CosmosMergedValues.Common.Content.class) {
			return (TypeAdapter<T>) new ContentAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Time.Curfew.class) {
			return (TypeAdapter<T>) new CurfewAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Time.Curfew.CurfewDay.class) {
			return (TypeAdapter<T>) new CurfewDayAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == DoormanServicesJSON.AllowedApis.Dis2.class) {
			return (TypeAdapter<T>) new AllowedApisDis2TypeAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.class) {
			return (TypeAdapter<T>) new CosmosMergedValuesAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Applications.Control.ControlApp.class) {
			return (TypeAdapter<T>) new ControlAppAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == UiConfig.UiFeature.UiFeatureAux.class) {
			return (TypeAdapter<T>) new UiFeatureAuxAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Applications.Control.class) {
			return (TypeAdapter<T>) new ControlAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Time.Quota.QuotaDay.class) {
			return (TypeAdapter<T>) new QuotaDayAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == UiConfig.UiFeature.class) {
			return (TypeAdapter<T>) new UiFeatureAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.class) {
			return (TypeAdapter<T>) new CommonAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosMergedValues.Common.Time.class) {
			return (TypeAdapter<T>) new TimeAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == CosmosSettingsHandler.CosmosValues.class) {
			return (TypeAdapter<T>) new CosmosValuesAdapter(serializer, keyResolver, nameWriter);
		}
		// License, License.Service and License.Service.Dis2 are distinct classes, each matched
		// only by its own check.
		if(type.getRawType() == com.telteno.ms.doorman.DoormanServicesJSON.License.class) {
			return (TypeAdapter<T>) new LicenseJsonAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == DoormanServicesJSON.AllowedApis.Dis2.Analytics.class) {
			return (TypeAdapter<T>) new AllowedApisDis2AnalyticsTypeAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == com.telteno.ms.doorman.DoormanServicesJSON.License.Service.Dis2.class) {
			return (TypeAdapter<T>) new LicenseServiceDis2TypeAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == DoormanServicesJSON.AllowedApis.class) {
			return (TypeAdapter<T>) new AllowedApisTypeAdapter(serializer, keyResolver, nameWriter);
		}
		if(type.getRawType() == DoormanServicesJSON.License.Service.LicenseStatus.class) {
			return (TypeAdapter<T>) new LicenseStatusTypeAdapter(serializer, keyResolver, nameWriter);
		}
		// Any class not listed above gets null, meaning this factory declines it.
		return null;
	}
}
