package Garvezo;
public class TraceApp extends java.applet.Applet {}
