/*
 * The values a product's status can take, stored by name in Product.
 */
package com.example.demo.model.shop;

public enum ProductStatus {
	DRAFT, ON_SALE, WITHDRAWN
}
