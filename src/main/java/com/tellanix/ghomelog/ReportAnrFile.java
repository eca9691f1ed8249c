package com.tellanix.ghomelog;

/**
 * 上报ANR日志记录.
 */
public class ReportAnrFile {
}
