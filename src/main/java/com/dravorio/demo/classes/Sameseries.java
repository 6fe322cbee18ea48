package com.dravorio.demo.classes;

/**
 * A product of the same series. ProductDetailActivity only keeps an (empty) list of these.
 */
public class Sameseries {
}
