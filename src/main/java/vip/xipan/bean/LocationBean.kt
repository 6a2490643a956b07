/*
 * Latitude and longitude pair that App.setLocation serializes to JSON storage.
 */
package vip.xipan.bean

class LocationBean() {
    var latitude: Double?= 0.0
    var longitude: Double?= 0.0
}
