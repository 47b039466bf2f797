package com.dordator.fillet

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.JvmStatic

/**
 * The argument keys are read back in onCreate, so renaming one here changes both the write and the
 * read.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [VendorListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class VendorListFragment : Fragment(), OnVendorSelectedListener {

    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null

    /**
     * These lateinit fields are set in onCreateView and onActivityCreated, so nothing may read
     * them before those callbacks run.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MyVendorAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * This must be set through setOnVendorSelectedListener before any vendor is selected, or
     * onVendorSelected throws UninitializedPropertyAccessException.
     */
    private lateinit var callback : OnVendorSelectedListener

    /**
     * The adapter reports selections to this fragment, which forwards them to the listener the
     * host registered.
     */
    override fun onVendorSelected(vendor: Vendor) {
        callback.onVendorSelected(vendor)
    }

    fun setOnVendorSelectedListener(callback: OnVendorSelectedListener) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity?.let {
            viewManager = LinearLayoutManager(activity)
            // sorted() copies the current vendors into a new list ordered by Vendor's natural
            // ordering, so vendors added to instances later do not show until the adapter is
            // rebuilt.
            viewAdapter = MyVendorAdapter(Vendor.instances.values.sorted(), this)
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_vendor_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        /*
         * The following RecyclerView logic won't be performed until the Fragment's Activity is
         * created. Otherwise the user interface components won't exist yet.
         */
        view?.let { rootView ->
            recyclerView = rootView.findViewById<RecyclerView>(R.id.vendor_list_recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = viewManager

                // specify an viewAdapter
                adapter = viewAdapter

                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }

            // The adapter gets the RecyclerView only after it has been found and configured.
            viewAdapter.myRecyclerView = recyclerView
        }

    }

    /**
     * A host told of an interaction in this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment VendorListFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            VendorListFragment().apply {
                // Parameters go in the arguments bundle so they survive when the system recreates
                // the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
