/*
 * Builds a province, city and phone tree from comma-separated GBK text. Province and city text
 * come from the app assets and phone text from a remote stream. getInstance opens all three
 * streams once, runs parse, and caches the instance only if nothing failed, so a failed load is
 * retried on the next call. parse links each province to the cities with its code, and each city
 * to the phone entries with its code.
 */
package com.jaltatix.car.entity;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProvinceParse {
	private static ProvinceParse parse;
	private List<Province> provinces;
	
	private InputStream inputstream_province;
	private InputStream inputstream_cities;
	private InputStream inputstream_phone;
	private static final String SPLIT_REGEX = ",";
	private Context mContext;
	/** Set when a list could not be opened or read; such an instance is not kept. */
	private boolean failed;

	private ProvinceParse() {}

	/**
	 * When loading fails, the returned instance may hold partial lists, or a null province list if
	 * reading the province text threw.
	 */
	public static ProvinceParse getInstance(Context mContext) {
		if (parse == null) {
			parse = new ProvinceParse();
			parse.mContext = mContext;
			try {
				parse.inputstream_province = mContext.getResources().getAssets().open("province");
				parse.inputstream_cities = mContext.getResources().getAssets().open("cities");
				// phone list is fetched from the download server instead of the assets
				URL phoneUrl = new URL("https://downloads.example:8080/DownloadServer/download/AndroidCar/phone");  
				parse.inputstream_phone = phoneUrl.openStream();  
			} catch (IOException e) {
				e.printStackTrace();
				parse.failed = true;
			}
			// This still runs after an open failure, because readLine turns a null stream into an
			// empty list.
			parse.parse();
			if (parse.failed) {
				ProvinceParse incomplete = parse;
				parse = null;
				return incomplete;
			}
		}
		return parse;
	}

	private void parse() {
		try {
			parseProvince();
			List<City> cities = parseCity();
			List<Phone> phones = parsePhone();
			// The match is by code. A city whose province code matches no province is left out of
			// the tree, and a city with province code 11 goes under the province with code 11.
			for (Province province : provinces) {
				List<City> tempCities = new ArrayList<City>();
				for (City city : cities) {
					if(city.getProvince_code() == province.getCode()){
						tempCities.add(city);
					}
				}
				province.setCities(tempCities);
			}
			for (City city : cities) {
				ArrayList<Phone> tempPhones = new ArrayList<Phone>();
				for (Phone phone : phones) {
					if(phone.getCityCode() == city.getCode()){
						tempPhones.add(phone);
					}
				}
				city.setPhones(tempPhones);
			}
			System.out.println();
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}
	}

	private void parseProvince() throws IOException{
		List<String> strings = readLine(mContext,inputstream_province);
		provinces = new ArrayList<Province>();
		for (String s : strings) {
			String[] splitstr = splitLine(s,SPLIT_REGEX);
			// Lines without exactly two fields are skipped. A non-numeric code throws
			// NumberFormatException, which the IOException handler does not catch.
			if(splitstr.length == 2){
				Province province = new Province(splitstr[0],Integer.parseInt(splitstr[1]));
				provinces.add(province);
			}
		}
	}
	
	private List<City> parseCity() throws IOException{
		List<String> strings = readLine(mContext,inputstream_cities);
		List<City> cities = new ArrayList<City>();
		for (String s : strings) {
			String[] splitstr = splitLine(s,SPLIT_REGEX);
			if(splitstr.length == 4){
				// Column 1 is passed as text and columns 0, 2 and 3 as integers.
				City city = new City(splitstr[1],Integer.parseInt(splitstr[0]),Integer.parseInt(splitstr[2]),Integer.parseInt(splitstr[3]));
				cities.add(city);
			}
		}
		return cities;
	}
	
	private List<Phone> parsePhone() throws IOException{
		List<String> strings = readLine(mContext,inputstream_phone);
		List<Phone> phones = new ArrayList<Phone>();
		for (String s : strings) {
			String[] splitstr = splitLine(s,SPLIT_REGEX);
			// A two-field line gets an empty third value.
			if(splitstr.length == 2){
				Phone phone = new Phone(Integer.valueOf(splitstr[0]),splitstr[1],"");
				phones.add(phone);
			}else if(splitstr.length == 3){
				Phone phone = new Phone(Integer.valueOf(splitstr[0]),splitstr[1],splitstr[2]);
				phones.add(phone);
			}
		}
		return phones;
	}
	
	public List<Province> getProvinces() {
		return provinces;
	}
	
	private static String[] splitLine(String str, String regex) {
		// split takes a regex and drops trailing empty fields, so "10,abc," gives two fields.
		return str.split(regex);
	}

	private static List<String> readLine(Context mContext, InputStream in) throws IOException {
		List<String> strings = null;
		if (in != null) {
			// The text is decoded as GBK.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"GBK"));
			strings = new ArrayList<String>();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					strings.add(line);
				}
			} finally {
				// Closing the reader also closes the stream, so each stream can only be read once.
				reader.close();
			}
		} else {
			strings = new ArrayList<String>();
		}
		return strings;
	}
}
