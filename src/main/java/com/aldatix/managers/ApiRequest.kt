/*
 * Wraps the app's REST calls. Each method builds a relative URL, sends it through
 * ConnectionManager and reports the outcome to a completion callback. Successful replies are
 * parsed by BaseResponse.parseFrom and accepted only when isSuccess is true and responseBody is
 * non-null; otherwise the server's userMessage is reported instead of data. Transport failures
 * also go through BaseResponse.parseFrom, applied to the error so a message can be shown, and most
 * methods pass the VolleyError along too. The parked-order and price methods write their results
 * into the caller's Realm rather than returning them, so callers read the local database after the
 * callback.
 */
package com.aldatix.managers

import com.android.volley.VolleyError
import com.aldatix.models.BaseResponse
import com.aldatix.models.Item
import com.aldatix.models.OrderChallenge
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderType
import com.aldatix.models.PostedLine
import com.aldatix.models.PriceListLine
import com.aldatix.models.PrintJob
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.Warehouse
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.utils.gson.DateSerializer
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import java.util.Date
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so one instance can serve any number of calls. Callbacks fire from
 * ConnectionManager's success or failure lambdas, never directly from the calling method. Most
 * completions follow (data, message, error): data plus two nulls on success; null data plus
 * userMessage on a rejected reply; and null data, the parsed message and the VolleyError on
 * failure.
 */
class ApiRequest {

    /**
     * Lists a customer's invoices filtered by the status code in type, and the server does the
     * filtering. Each parsed header is tagged TypeInvoice. The order methods return the same
     * PostedHeader class tagged TypeOrder, and this tag is what separates the two. A null list
     * from parseAsList is passed through unchanged.
     */
    fun getInvoices(customerId: String, type: Int, completion: (List<PostedHeader>?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/invoices?status=$type"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val invoices = PostedHeader.parseAsList(baseResponse.responseBody!!.asJsonArray)

                invoices?.let {
                    for (invoiceHeader in it) {
                        invoiceHeader.postedHeaderType = PostedHeaderType.TypeInvoice
                    }
                }
                completion.invoke(invoices, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Fetches the salesperson's orders sent on one day. The date is formatted as yyyy-MM-dd, so
     * any time of day in sendDate is dropped. Unlike the other list calls, an empty result is not
     * returned as an empty list. The callback gets null data and the translated
     * YouDoNotHaveAnyOrders text as its message, so callers must treat that message as an ordinary
     * "nothing found" case.
     */
    fun getOrdersByDate(sendDate: Date, completion: (List<PostedHeader>?, String?, VolleyError?) -> Unit) {
        val stringDate = WHFormatter.dateToString(sendDate, "yyyy-MM-dd")

        val url = "salesperson/orders?sendDate=$stringDate"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val orders = PostedHeader.parseAsList(baseResponse.responseBody!!.asJsonArray)
                if (orders!!.isNotEmpty()) {
                    for (orderHeader in orders) {
                        orderHeader.postedHeaderType = PostedHeaderType.TypeOrder
                    }
                    completion.invoke(orders, null, null)
                } else {
                    completion.invoke(null, TranslationManager.translate("YouDoNotHaveAnyOrders"), null)
                }
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Loads the lines of one invoice. The type goes to the server as a query parameter, and the
     * lines come back as PostedLine without any tagging.
     */
    fun getInvoiceDetails(customerId: String, invoiceId: String, type: Int, completion: (List<PostedLine>?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/invoices/$invoiceId?type=$type"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val invoices = PostedLine.parseAsList(baseResponse.responseBody!!.asJsonArray)
                completion.invoke(invoices, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Loads the lines of one order. The result type and callback shape match getInvoiceDetails;
     * only the path differs.
     */
    fun getOrderDetails(customerId: String, orderId: String, completion: (List<PostedLine>?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/orders/$orderId"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val orders = PostedLine.parseAsList(baseResponse.responseBody!!.asJsonArray)
                completion.invoke(orders, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Same flow as getInvoices but for a customer's orders, with no status filter and each header
     * tagged TypeOrder. An empty list is returned as an empty list, not as a message.
     */
    fun getOrdersByCustomer(customerId: String, completion: (List<PostedHeader>?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/orders"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {

                val orders = PostedHeader.parseAsList(baseResponse.responseBody!!.asJsonArray)
                orders?.let {
                    for (orderHeader in it) {
                        orderHeader.postedHeaderType = PostedHeaderType.TypeOrder
                    }
                }
                completion.invoke(orders, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Lists print jobs. This callback has no error argument, so a failure and a rejected reply
     * look the same to the caller: null data plus userMessage.
     */
    fun getDocumentListToPrint(completion: (List<PrintJob>?, String?) -> Unit) {
        val url = "printJobs"

        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val orderToPrints = PrintJob.parseAsList(baseResponse.responseBody!!.asJsonArray)
                completion.invoke(orderToPrints, null)
            } else {
                completion.invoke(null, baseResponse.userMessage)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage)
        })
    }

    /**
     * Downloads a print job's PDF as a stream and hands it to Utils.preparePdfFile under path,
     * then marks the job through updateDocument(id). The update runs only from the success lambda,
     * so a job is marked only after its file was handled. There is no completion parameter, so the
     * caller gets no result.
     */
    fun getDocumentToPrint(id: String, path: String, type: Int) {
        val url = "printJobs/$path/pdf?type=$type"

        val headers = HashMap<String, String>()
        headers["Cache-Control"] = "no-cache"
        headers["Content-Type"] = "application/pdf"

        ConnectionManager.getInputStream(url = url, headers = headers, success = {
            //Save to file
            Utils.preparePdfFile(it, path)
            this.updateDocument(id)
        }, failure = {

        })
    }

    /**
     * Sends a PUT with an empty JSON object to printJobs/{id}/update; the path alone identifies
     * the job.
     */
    private fun updateDocument(id: String) {
        val url = "printJobs/$id/update"
        val body = JSONObject()

        ConnectionManager.put(url, body, success = {

        }, failure = {

        })
    }

    /**
     * Posts a draft order to orders/preValidate and parses the reply array into OrderChallenge
     * entries. This call does not create the order; createOrder does.
     */
    fun preValidateOrder(salesHeaderJson: JSONObject, completion: (List<OrderChallenge>?, String?, VolleyError?) -> Unit) {
        val url = "orders/preValidate"
        ConnectionManager.post(url, salesHeaderJson, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val array = baseResponse.responseBody!!.asJsonArray

                val orderChallenge = OrderChallenge.parseAsList(array)
                completion.invoke(orderChallenge, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Places the order. On success the first callback argument is the server's userMessage, not an
     * order object. The second argument carries the message only when the server rejects the order
     * or the call fails.
     */
    fun createOrder(salesHeaderJson: JSONObject, completion: (String?, String?, VolleyError?) -> Unit) {
        val url = "orders"
        ConnectionManager.post(url, salesHeaderJson, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                completion.invoke(baseResponse.userMessage, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }

    /**
     * Stores a parked order on the server. The callback arguments are ordered differently from the
     * other methods. On success the first is null and the second is userMessage. On a rejected
     * reply the first is userMessage and the second an empty string. On failure the first is the
     * parsed message and the second is null. A null first argument therefore means the order was
     * stored.
     */
    fun saveParkedOrderToCloud(postData: JSONObject, completion: (String?, String?) -> Unit) {
        val url = "orders/parkedOrders"
        ConnectionManager.post(url, postData, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                completion.invoke(null, baseResponse.userMessage)
            } else {
                completion.invoke(baseResponse.userMessage, "")
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(baseResponse.userMessage, null)
        })
    }

    /**
     * Returns the raw JSON reply without BaseResponse checks, so the caller must read any success
     * or error fields from it itself. Only a transport failure yields a message.
     */
    fun checkUser(postData: JSONObject, completion: (JSONObject?, String?) -> Unit) {
        val url = "Accounts/checkUser"
        ConnectionManager.post(url, postData, success = {
            completion.invoke(it, null)
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage)
        })
    }


    /**
     * Replaces the local parked orders with the server's list for the given status. The callback
     * never carries data: callers read SalesHeader rows from realm afterwards. A null second
     * argument means no message, because an empty userMessage is turned into null. A transport
     * failure also gives (null, null) and leaves the local rows untouched.
     */
    fun getParkedOrders(realm: Realm, status: Int, completion: (List<SalesHeader>?, String?) -> Unit) {
        val url = "orders/parkedOrders?status=$status"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                // Dates go through DateSerializer, and JSON keys are matched in
                // lower-case-with-underscores form, so a field salesHeaderId is read from
                // sales_header_id.
                val gson: Gson = GsonBuilder()
                        .registerTypeAdapter(Date::class.java, DateSerializer())
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()

                val list: List<SalesHeader> = gson.fromJson(baseResponse.responseBody as JsonArray, SalesHeaderListToken().type)
                // Writes the parsed list back to a JSON string with the same Gson, which is the
                // form createOrUpdateAllFromJson accepts. The same naming policy is applied when
                // writing.
                val resultList = gson.toJson(list, SalesHeaderArrayListToken().type)
                // Delete and insert run in one transaction, so Realm readers never see the parked
                // list half replaced. Every Parked header is deleted whatever status was
                // requested, so the local parked set ends up matching exactly this response.
                realm.executeTransaction { realmTransaction ->
                    //Delete old
                    realmTransaction.where(SalesHeader::class.java)
                            .equalTo("status", SalesHeader.Status.Parked.value)
                            .findAll()
                            .deleteAllFromRealm()

                    //Add the new one
                    realmTransaction.createOrUpdateAllFromJson(SalesHeader::class.java, resultList)
                }
                completion.invoke(null, baseResponse.userMessage.ifEmpty { null })
            } else {
                completion.invoke(null, baseResponse.userMessage.ifEmpty { null })
            }
        }, failure = {
            completion.invoke(null, null)
        })
    }

    fun continueParkedOrder(id: String, completion: (String?) -> Unit) {
        val url = "orders/parkedOrders/$id"
        ConnectionManager.put(url, null, success = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(if (baseResponse.isSuccess) null else baseResponse.userMessage)
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(baseResponse.userMessage)
        })
    }

    /**
     * Downloads the lines of parked order id and attaches them to the local SalesHeader with that
     * id, which must already exist in realm; getParkedOrders stores such headers. If no header is
     * found, the lines are filtered but nothing is saved, and the callback still receives null.
     */
    fun getParkedOrderLines(realm: Realm, id: String, completion: (String?) -> Unit) {
        val url = "orders/parkedOrders/$id"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {

                val gson: Gson = GsonBuilder()
                        .registerTypeAdapter(Date::class.java, DateSerializer())
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()
                // Each line arrives with only itemId and unitOfMeasureCode. The loop below
                // resolves them into local Item and UnitOfMeasure objects and drops any line it
                // cannot resolve.
                val list: List<SalesLine> = gson.fromJson(baseResponse.responseBody as JsonArray, SalesLineListToken().type)

                val salesHeader = realm.where(SalesHeader::class.java).equalTo("id", id).findFirst()
                val resultList = ArrayList<SalesLine>()

                list.forEach {
                    val item = Item.getItemQuery(realm, it.itemId, false).findFirst()
                    val unitOfMeasure = realm.where(UnitOfMeasure::class.java).equalTo("id", it.unitOfMeasureCode).findFirst()

                    // A non-zero parentLineNo marks a child line. It is kept only if a line with
                    // that lineNo exists in the same response and that parent's item is in the
                    // local catalogue. For example, a line with parentLineNo 1 is dropped when
                    // there is no line with lineNo 1 or when that line's item is unknown locally.
                    if (it.parentLineNo != 0) {
                        val salesItemLine = list.firstOrNull { line -> it.parentLineNo == line.lineNo }
                        val parentItem = salesItemLine?.let { line -> Item.getItemQuery(realm, line.itemId, false).findFirst() }
                        if (parentItem != null && item != null) {
                            it.item = item

                            if (unitOfMeasure != null) {
                                it.unitOfMeasure = unitOfMeasure

                                // Lines are kept when base-unit sales are allowed. Otherwise they
                                // are kept only if the item's sales unit equals its base unit or
                                // the line is not in the base unit. For example, with the setting
                                // false, sales unit BOX and base unit PCS, a line in PCS is
                                // dropped while a line in BOX is kept. If sales and base unit are
                                // both PCS, the PCS line stays.
                                val baseUnitOfMeasureSalesAllowed = Utils.appSetting?.baseUnitOfMeasureSalesAllowed!!
                                if (baseUnitOfMeasureSalesAllowed ||
                                        (!baseUnitOfMeasureSalesAllowed
                                                && (item.objSalesunitOfMeasure?.code == item.objBaseUnitOfMeasure?.code
                                                || it.unitOfMeasure?.code != item.objBaseUnitOfMeasure?.code))) {
                                    resultList.add(it)
                                }
                            }
                        }
                    } else {
                        // Top-level lines need only a local item and unit of measure, then pass
                        // the same base-unit check as child lines.
                        if (item != null) {
                            it.item = item
                            if (unitOfMeasure != null) {
                                it.unitOfMeasure = unitOfMeasure

                                val baseUnitOfMeasureSalesAllowed = Utils.appSetting?.baseUnitOfMeasureSalesAllowed!!
                                if (baseUnitOfMeasureSalesAllowed ||
                                        (!baseUnitOfMeasureSalesAllowed
                                                && (item.objSalesunitOfMeasure?.code == item.objBaseUnitOfMeasure?.code
                                                || it.unitOfMeasure?.code != item.objBaseUnitOfMeasure?.code))) {
                                    resultList.add(it)
                                }
                            }
                        }
                    }
                }

                // The old lines are cleared and the filtered ones added in a single write
                // transaction, so the header is never left with a mix of old and new lines.
                realm.beginTransaction()
                salesHeader?.lines?.clear()

                // Sorting by lineNo makes the stored order independent of the order in the
                // response.
                resultList.sortBy { it.lineNo }
                for (salesLine in resultList) {
                    // The raw ids are cleared because item and unitOfMeasure now hold the resolved
                    // objects. Anything reading these lines must use those references, not itemId
                    // or unitOfMeasureCode.
                    salesLine.unitOfMeasureCode = null
                    salesLine.itemId = null
                }
                salesHeader?.lines?.addAll(resultList)
                realm.commitTransaction()
                completion.invoke(null)
            } else {
                completion.invoke(baseResponse.userMessage.ifEmpty { null })
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(baseResponse.userMessage)
        })
    }


    /**
     * Fetches one page of popular item ids for a customer. The callback gets (ids, hasNextPage,
     * pageNumber as returned by the server, message, error), so paging state comes from the reply.
     * A rejected reply yields five nulls with no message, while a transport failure carries the
     * parsed message and the VolleyError.
     */
    fun getPopularProducts(pageSize: Int, customerId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?, String?, VolleyError?) -> Unit) {
        val url = "items/popularItemIds?pageSize=$pageSize&customerId=$customerId&pageNumber=$pageNumber"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                // The paging fields are read from the raw org.json object, while the ids come from
                // the Gson body. getBoolean and getInt throw JSONException if either field is
                // missing or of the wrong type, and that exception is not caught here.
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), PopularItemIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer, null, null)
            } else {
                completion.invoke(null, null, null, null, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, null, null, baseResponse.userMessage, it)
        })
    }

    /**
     * Same as getPopularProducts, but sent as a POST with itemIds as the request body. The reply
     * is read the same way.
     */
    fun getPopularProductsFilterByBasket(itemIds: JSONObject, pageSize: Int, customerId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?, String?, VolleyError?) -> Unit) {
        val url = "items/popularItemIds?pageSize=$pageSize&customerId=$customerId&pageNumber=$pageNumber"
        ConnectionManager.post(url, itemIds, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), PopularFilteredIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer, null, null)
            } else {
                completion.invoke(null, null, null, null, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, null, null, baseResponse.userMessage, it)
        })
    }

    /**
     * Returns paged recommended item ids for a customer. Paging fields and null handling work as
     * in getPopularProducts, but customerId is part of the path.
     */
    fun getRecommendedProducts(pageSize: Int, customerId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/recommendItemIds?pageSize=$pageSize&pageNumber=$pageNumber"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), RecommendedIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer, null, null)
            } else {
                completion.invoke(null, null, null, null, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, null, null, baseResponse.userMessage, it)
        })
    }

    /**
     * POST variant of getRecommendedProducts that sends itemIds as the body. Paging and null
     * handling are unchanged.
     */
    fun getRecommendedProductsFilterByBasket(itemIds: JSONObject, pageSize: Int, customerId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/recommendItemIds?pageSize=$pageSize&pageNumber=$pageNumber"
        ConnectionManager.post(url, itemIds, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), RecommendedFilteredIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer, null, null)
            } else {
                completion.invoke(null, null, null, null, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, null, null, baseResponse.userMessage, it)
        })
    }


    /**
     * Returns paged ids from the missingItemIdsFromLastOrder endpoint, sending itemIds as the POST
     * body. The reply is read as in getPopularProducts.
     */
    fun getMissedItemsFilterByBasket(itemIds: JSONObject, pageSize: Int, customerId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?, String?, VolleyError?) -> Unit) {
        val url = "customers/$customerId/missingItemIdsFromLastOrder?pageSize=$pageSize&pageNumber=$pageNumber"
        ConnectionManager.post(url, itemIds, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), MissedItemIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer, null, null)
            } else {
                completion.invoke(null, null, null, null, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, null, null, baseResponse.userMessage, it)
        })
    }

    /**
     * Returns paged popular ids within one category. Its callback has no message or error, so
     * rejected replies and transport failures both arrive as three nulls.
     */
    fun getBestSellersForCategory(pageSize: Int, customerId: String, categoryId: String, pageNumber: Int, completion: (List<String>?, Boolean?, Int?) -> Unit) {
        val url = "categories/$categoryId/popularItemIds?pageSize=$pageSize&customerId=$customerId&pageNumber=$pageNumber"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody = it.getJSONObject("responseBody")
                val hasNextPage: Boolean = responseBody.getBoolean("hasNextPage")
                val pageNumberFromServer: Int = responseBody.getInt("pageNumber")

                val gson = Gson()
                val list: List<String> = gson.fromJson((baseResponse.responseBody as? JsonObject)?.get("items"), BestSellersIdListToken().type)
                completion.invoke(list, hasNextPage, pageNumberFromServer)
            } else {
                completion.invoke(null, null, null)
            }
        }, failure = {
            completion.invoke(null, null, null)
        })
    }


    /**
     * Sends pageSize to the server but no page number. The body is read as a plain JSON array of
     * ids, not as an object with items and paging fields.
     */
    fun getSimilarProducts(itemId: String, customerId: String, pageSize: Int, completion: (List<String>?, String?, VolleyError?) -> Unit) {
        val url = "items/$itemId/recommendedItems?pageSize=$pageSize&customerId=$customerId"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val gson = Gson()
                val list: List<String> = gson.fromJson(baseResponse.responseBody!!.asJsonArray, SimilarItemIdListToken().type)
                completion.invoke(list, null, null)
            } else {
                completion.invoke(null, baseResponse.userMessage, null)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage, it)
        })
    }


    /**
     * Gets per-warehouse status for an item. Date fields are parsed with DateSerializer, but
     * without the underscore naming policy, so keys are matched by Gson's default field naming.
     */
    fun getAvailableLots(itemId: String, completion: (List<Warehouse>?, String?) -> Unit) {
        val url = "items/$itemId/warehouseStatus"

        ConnectionManager.get(url = url, success = {
            val baseResponse = BaseResponse.parseFrom(it)

            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateSerializer()).create()
                val list = gson.fromJson<List<Warehouse>>(baseResponse.responseBody as JsonArray, WarehouseListToken().type)
                completion.invoke(list, null)
            } else {
                completion.invoke(null, baseResponse.userMessage)
            }
        }, failure = {
            val baseResponse = BaseResponse.parseFrom(it)
            completion.invoke(null, baseResponse.userMessage)
        })
    }

    /**
     * Refreshes items and price list lines for the given ids. The ids are joined with commas into
     * one query parameter; for example, [A1, B2] becomes itemIdList=A1,B2. Both arrays from the
     * reply are written to realm through createOrUpdateAllFromJson inside Utils.useInTransaction.
     * A null callback value means the refresh was stored. Otherwise the callback gets the same
     * translated basket connection error for a rejected reply and for a failure.
     */
    fun checkUpdatedPriceFromServer(itemIdList: ArrayList<String>, realm: Realm, pageSize: Int, completion: (String?) -> Unit) {
        val url = "priceLists/itemListAndRelatedPriceList?itemIdList=${itemIdList.joinToString(",")}"
        ConnectionManager.get(url, success = {
            val baseResponse = BaseResponse.parseFrom(it)
            if (baseResponse.isSuccess && baseResponse.responseBody != null) {
                val responseBody: JSONObject = it.getJSONObject("responseBody")
                println("CheckUpdatesUpdatedResponseBody: $responseBody")
                // getJSONArray throws JSONException if items or priceListLines is absent, and this
                // happens before anything is written to realm.
                val itemJsonArray: JSONArray = responseBody.getJSONArray("items")
                val priceListLineJsonArray: JSONArray = responseBody.getJSONArray("priceListLines")
                println("CheckUpdatesUpdatedItems: $itemJsonArray")
                println("CheckUpdatesUpdatedPriceListLines: $priceListLineJsonArray")
                Utils.useInTransaction(realm) {
                    realm.createOrUpdateAllFromJson(Item::class.java, itemJsonArray)
                    realm.createOrUpdateAllFromJson(PriceListLine::class.java, priceListLineJsonArray)
                }
                completion.invoke(null)
            } else {
                completion.invoke(TranslationManager.translate("NotConnectedToInternetOnTheBasketError"))
            }
        }, failure = {
            completion.invoke(TranslationManager.translate("NotConnectedToInternetOnTheBasketError"))
        })
    }

}
