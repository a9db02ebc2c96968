/*
 * Plain public static strings that any code can read or overwrite, holding news, job and
 * vaccination values shared between screens.
 */
package com.brilarix.animalfororg.application;

/**
 * 管理应用的一些全局变量
 */
public class AppParams {


    public static String newstitle;//新闻标题
    public static String newsUrl; //新闻URL
    public static String jobUuid;


    public static String next_vaccine_uuid;//下一疫苗
    public static String remark_vaccline_uuid;
    public static String inoc_date;
    public static String remark_content;


}
