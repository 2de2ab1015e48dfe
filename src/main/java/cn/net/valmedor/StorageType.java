/*
 * Four storage kinds; DirectoryInfo starts every instance as file.
 */
package cn.net.valmedor;

public enum StorageType {
	
	file ,
	ram  ,
	buffer    ,
	delete;

}
