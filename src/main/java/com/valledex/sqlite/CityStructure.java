/*
 * Stores a city, district and region hierarchy in ActiveAndroid tables, and also acts as a
 * response that carries it. Each child row points at its parent through a reference column
 * (detail, city, district), and the parent's list method loads its children by querying that
 * column. The plain list fields hold data filled in memory, such as Gson filling citys from the
 * dataList key.
 */
package com.valledex.sqlite;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CityStructure extends BaseResponse {
	public Detail detail;
	
	@Table(name="city_structure")
	public static class Detail extends Model{
		@Column(name="md5")
		public String md5;
		@SerializedName("dataList")
		public List<City> citys;
		public List<City> citys(){
			return getMany(City.class, "detail");
		}
		
		public City getCityByName(String name){
			// Uses the in-memory list and falls back to the stored child rows when that list is
			// null.
			List<City> citys = this.citys == null?citys():this.citys;
			City city = null;
			// Returns the first city, in list order, where either name is a prefix of the other.
			// For example, name "Shanghai Shi" matches cityName "Shanghai", and an empty name
			// matches the first city. Returns null when nothing matches.
			for(City oCity : citys){
				if(oCity.cityName.startsWith(name)
						|| name.startsWith(oCity.cityName))
				{
					city = oCity;
					break;
				}
			}
			return city;
		}
	}
	@Table(name="city")
	public static class City extends Model{
		@Column(name="detail")
		public Detail detail;
		@Column(name="city_id")
		public String cityId;
		@Column(name="city_name")
		public String cityName;
		@Column(name="first_letter")
		public String firstLetter;
		@Column(name="provisioning")
		public int provisioning;
		public List<District> districts;
		public List<District> districts(){
			return getMany(District.class, "city");
		}
	}
	@Table(name="district")
	public static class District extends Model{
		@Column(name="city")
		public City city;
		@Column(name="dis_id")
		public String disId;
		@Column(name="dis_name")
		public String disName;
		public List<Region> regions;
		public List<Region> regions(){
			return getMany(Region.class, "district");
		}
		
		/**
		 * Unsaved entry with a null id, used as the choice that stands for all districts.
		 */
		public static District all(){
			District dis = new District();
			dis.disId = null;
			dis.disName = "全部区域";
			return dis;
		}
	}
	@Table(name="region")
	public static class Region extends Model{
		@Column(name="district")
		public District district;
		@Column(name="region_id")
		public String regionId;
		@Column(name="region_name")
		public String regionName;
		@Column(name="first_letter")
		public String firstLetter;
		
		/**
		 * Unsaved entry with a null id, used as the choice that stands for all regions.
		 */
		public static Region all(){
			Region reg = new Region();
			reg.regionId = null;
			reg.regionName = "全部商区";
			return reg;
		}
	}
	
	/**
	 * Reads the first stored root row back from the city_structure table.
	 */
	public static final Detail getDetail(){
		return new Select().from(Detail.class).executeSingle();
	}
}
