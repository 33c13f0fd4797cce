-- The Hive tables of the jobs, each in its plainest form: the tables that a job reads by a fixed
-- name, and those that must exist before a job writes into them. Text files with Hive's default
-- \001-separated fields. Run it with: stubs/spark-sql -f src/main/resources/tables.sql

CREATE DATABASE IF NOT EXISTS ext_ad_dmp;
CREATE DATABASE IF NOT EXISTS dm_sdk_master;
CREATE DATABASE IF NOT EXISTS rp_mobeye_o2o;
CREATE DATABASE IF NOT EXISTS test;

-- POIs with their level-7 geohash; FindPoiTypeBaseOnLbs reads them.
CREATE TABLE IF NOT EXISTS ext_ad_dmp.dw_base_poi_l1_geohash (
  g7 string, lat string, lon string, name string, type_id string
);

-- PoiGeoHashPreProcessing writes the POIs with their geohash, type text and type_id here.
CREATE TABLE IF NOT EXISTS ext_ad_dmp.dw_base_poi_l1_geohash_new (
  g6 string, g7 string, lat string, lon string, name string, type string, type_id string
);

-- Device locations by day; HBaseCreateHFileLBS reads them.
CREATE TABLE IF NOT EXISTS dm_sdk_master.sdk_lbs_daily (
  device string, lat string, lon string, day string
);

-- Area polygons, "lon,lat;lon,lat;...", with their bounding boxes; TestIsIn reads the areas.
CREATE TABLE IF NOT EXISTS test.mapping_cn_polyline_maxmin1 (
  name string, city_code string, name_std string, type string, polyline string,
  minlon double, maxlon double, minlat double, maxlat double
);

-- Area names and codes. CNCodeConvertUDF reads the files: fields 4-6 are the IP names, 7-9 the
-- country, province and city codes, 10 the area code and 11-14 the POI names. TestIsIn reads the
-- columns. No job reads fields 0-3.
CREATE TABLE IF NOT EXISTS rp_mobeye_o2o.mapping_area (
  field_0 string, field_1 string, field_2 string, field_3 string,
  country string, province string, city string,
  country_code string, province_code string, city_code string, area_code string,
  country_poi string, province_poi string, city_poi string, area_poi string
);

-- Geohash cells of levels 4 to 8 with their centres, in batches by num; TestIsIn reads them.
CREATE TABLE IF NOT EXISTS test.geohash_cn (
  geohash_4_lat string,
  geohash_4_lon string,
  geohash_4_code string,
  geohash_5_lat string,
  geohash_5_lon string,
  geohash_5_code string,
  geohash_6_lat string,
  geohash_6_lon string,
  geohash_6_code string,
  geohash_7_lat string,
  geohash_7_lon string,
  geohash_7_code string,
  geohash_8_lat string,
  geohash_8_lon string,
  geohash_8_code string,
  num string
);

-- LbsTypedBasedOnHBasePOI with 0 (save2HiveTable) writes the typed points here.
CREATE TABLE IF NOT EXISTS test.spark_hbase_lbs_around (
  geohash_center5 struct<lat:string,lon:string>,
  geohash_center6 struct<lat:string,lon:string>,
  geohash_center7 struct<lat:string,lon:string>,
  geohash_center8 struct<lat:string,lon:string>,
  lat string, lon string,
  type_1 struct<lat:string,lon:string,name:string,type:string>,
  type_2 struct<lat:string,lon:string,name:string,type:string>,
  type_3 struct<lat:string,lon:string,name:string,type:string>,
  type_4 struct<lat:string,lon:string,name:string,type:string>,
  type_5 struct<lat:string,lon:string,name:string,type:string>,
  type_6 struct<lat:string,lon:string,name:string,type:string>,
  type_7 struct<lat:string,lon:string,name:string,type:string>,
  type_8 struct<lat:string,lon:string,name:string,type:string>,
  type_9 struct<lat:string,lon:string,name:string,type:string>,
  type_10 struct<lat:string,lon:string,name:string,type:string>
);

-- FindDeviceAround4SStoreHBase writes the devices around each store here, by day.
CREATE TABLE IF NOT EXISTS test.device_around_4s_store (
  poi_4s_lat string, poi_4s_lon string, lbs_lat string, lbs_lon string, device string
)
PARTITIONED BY (day string);
