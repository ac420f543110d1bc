/*
 * Describes one scan detection, either a file or an installed package, and can be passed through a
 * Parcel. Severity 2 marks the item as PUA; together with isPackage this fixes an InfectionType at
 * construction. That type is not parcelled but is recomputed on read. Sorting groups items by type
 * in enum order, file infections first and package infections last, then orders them by package
 * name for packages or file path for files.
 */
package com.telteno.antivirus;

import android.os.Parcel;
import android.os.Parcelable;

public class InfectedFile implements Parcelable, Comparable<InfectedFile> {
    public final String filePath;
    public final String packageName;
    public String displayName;
    public final String detail;
    public final boolean isPackage;
    public final int severity;
    
    private final InfectionType infectionType;

    public enum InfectionType {
    	FILE_INFECTION,
    	FILE_PUA,
    	PACKAGE_PUA,
    	PACKAGE_INFECTION
    }
    
    public static final Parcelable.Creator<InfectedFile> CREATOR = new Parcelable.Creator<InfectedFile>() {
        public InfectedFile createFromParcel(Parcel in) {
            return new InfectedFile(in);
        }
	
        public InfectedFile[] newArray(int size) {
            return new InfectedFile[size];
        }
    };

    /**
     * isPackage arrives as an int; only 1 means a package, and any other value means a file.
     */
    public InfectedFile(String path, String str, String detail, int severity, int isPackage) {
    	
        this.filePath = path;
        this.packageName = str;
        this.isPackage = isPackage == 1;
        this.detail = detail;
        this.severity = severity;
        this.infectionType = this.classifyType();

        Object[] args = new Object[3];
        args[0] = path;
        args[1] = packageName;
        args[2] = Integer.valueOf(this.isPackage ? 1 : 0);
        
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: severity, path, package
     * name, detail, package flag.
     */
    private InfectedFile(Parcel in) {
    	this.severity = in.readInt();
        this.filePath = in.readString();
        this.packageName = in.readString();
        this.detail = in.readString();
        this.isPackage = in.readInt() == 1;
        this.infectionType = this.classifyType();
    }

    
    private InfectionType classifyType() {
    	// Example: severity 2 with isPackage true gives PACKAGE_PUA, and severity 3 on a file
    	// gives FILE_INFECTION.
    	boolean pua = this.severity == 2;
    	
    	if (this.isPackage) {
    		return pua ? InfectionType.PACKAGE_PUA : InfectionType.PACKAGE_INFECTION;
    	} else {
    		return pua ? InfectionType.FILE_PUA : InfectionType.FILE_INFECTION;
    	}
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(severity);
        dest.writeString(this.filePath);
        dest.writeString(this.packageName);
        dest.writeString(this.detail);
        dest.writeInt(this.isPackage ? 1 : 0);

    }


    @Override
    public int compareTo(InfectedFile another) {
        int type = this.infectionType.ordinal();
        int anotherType = another.infectionType.ordinal();
        
        if (type != anotherType) {
        	// signum keeps the result in -1..1; ordinals 0..3 cannot overflow the subtraction.
        	return Integer.signum(type - anotherType);
        }
        
        // Requires a non-null packageName on package items, or a non-null filePath on file items.
        return isPackage ? this.packageName.compareTo(another.packageName) : this.filePath.compareTo(another.filePath);
    }
}
