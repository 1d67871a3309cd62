/*
 * Tags which request a RequestResult belongs to; doInBackground reads it from the execute
 * arguments and copies it into each result, so listeners can branch on it.
 */
package com.rennorio.net;

public enum NetEvent {
	Init, 
	GetVerCode, RegisterVerify, Register, Login, ResetPwd, 
	GetCityStructure, GetMerchantList, GetMerchantDetail, GetDishesList, GetDishesDetail, Search, 
	GetMerchantDishesRanking, GetMerchantDishesCategory, GetFavoritesList, ChangeFavorites, 
	GetMyCommentList, Comment, GetCommentList, GetMessageList, 
	GetMyOrderList, AddOrder, ChangeOrder, Booking, DeleteOrder,
	SmartMenu, ChangePwd, GetHelpList, FeedBack,
}
