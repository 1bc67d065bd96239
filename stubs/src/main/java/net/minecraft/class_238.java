// Stand-in for Minecraft's class_238 (Box): only the members WalksyLib calls.
package net.minecraft;

public class class_238 {
    public final double field_1323; // minX
    public final double field_1322; // minY
    public final double field_1321; // minZ
    public final double field_1320; // maxX
    public final double field_1325; // maxY
    public final double field_1324; // maxZ

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    // offset
    public class_238 method_989(double x, double y, double z) {
        return new class_238(this.field_1323 + x, this.field_1322 + y, this.field_1321 + z,
                this.field_1320 + x, this.field_1325 + y, this.field_1324 + z);
    }

    // getLengthX
    public double method_17939() {
        return this.field_1320 - this.field_1323;
    }

    // getLengthY
    public double method_17940() {
        return this.field_1325 - this.field_1322;
    }

    // getLengthZ
    public double method_17941() {
        return this.field_1324 - this.field_1321;
    }
}
